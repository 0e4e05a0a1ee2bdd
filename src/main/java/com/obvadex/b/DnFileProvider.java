package com.obvadex.b;

import android.support.v4.content.FileProvider;

public class DnFileProvider extends FileProvider {
   public DnFileProvider(){
       super();
   }
}
