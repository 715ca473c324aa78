// Stand-in for the Citizen SDK's ESC/POS printer class, which no registry serves. The printer is a
// device: this one prints on the PrintStream it is given, with only the members ApiFunctions calls.
package com.citizen.sdk;

import android.graphics.Bitmap;

import java.io.PrintStream;

public class ESCPOSPrinter {

    private final PrintStream paper;

    public ESCPOSPrinter(PrintStream paper){
        this.paper = paper;
    }

    // One line that marks the image: its size and the colour at its centre.
    public void printBitmap(Bitmap bitmap, int width, int alignment, int mode){
        int color = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xffffff;
        paper.println(String.format("[image %dx%d #%06x]", bitmap.getWidth(), bitmap.getHeight(), color));
    }

    /**
     * Drops alignment, attribute and size, which the Citizen SDK applies to the printed text.
     */
    public void printText(String text, int alignment, int attribute, int size){
        paper.print(text);
    }

    public void unitFeed(int units){
        paper.println("[feed " + units + "]");
    }
}
