package com.melratix;

public final class Manifest {
}
