package com.torbera.flymethemeeditor;

public class CustomAPEZProvider extends com.android.vending.a.b.a_2 {
    @Override
    public String a() {
        // The authority names the flymethemecreator package, not the package of this class.
        return "com.torbera.flymethemecreator.provider";
    }
}
