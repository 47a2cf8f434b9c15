// Stand-in for AndroidAutoSize's CustomAdapt (the library is not served): the interface through
// which a screen gives its design size. Nothing here scales layouts.
package me.jessyan.autosize.internal;

public interface CustomAdapt {

    boolean isBaseOnWidth();

    float getSizeInDp();
}
