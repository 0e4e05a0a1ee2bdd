package com.bc.loader;

/**
 * Where a click on an ad went down and up; the download button of the details screen passes
 * none.
 */
public class TouchPoints {
}
