// Stand-in for the PrinterInstance SDK's printer class, which no registry serves. The printer is a
// device: this one prints on the PrintStream it is given, with only the members ApiFunctions calls.
// Printer and font settings show as short inline markers where they fall.
package com.printer.sdk;

import android.graphics.Bitmap;

import java.io.PrintStream;

public class PrinterInstance {

    private final PrintStream paper;

    public PrinterInstance(PrintStream paper){
        this.paper = paper;
    }

    // One line that marks the image: its size, the colour at its centre and its alignment.
    public void printImage(Bitmap bitmap, PrinterConstants.PAlign align, int left, int threshold){
        // left and threshold are ignored and only a marker is written, where the SDK sends the
        // image to the printer.
        int color = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xffffff;
        paper.println(String.format("[image %dx%d #%06x %s]", bitmap.getWidth(), bitmap.getHeight(), color, align));
    }

    public void setPrinter(int command, int value){
        paper.print("[printer " + command + "," + value + "]");
    }

    public void setFont(int font, int width, int height, int bold, int underline){
        paper.print("[font " + font + "," + width + "," + height + "," + bold + "," + underline + "]");
    }

    public void printText(String text){
        paper.print(text);
    }

    public void doAfterPrint(){
        paper.println("[end of job]");
    }
}
