// Stand-in for the PrinterInstance SDK's constants, which no registry serves: only the alignment
// that ApiFunctions uses.
package com.printer.sdk;

public class PrinterConstants {

    public enum PAlign {
        CENTER
    }
}
