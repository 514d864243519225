/*
 * Enum options passed to PrinterInstance's page-mode calls; each has only the values listed.
 */
package com.printer.sdk;

public class PrinterConstants {
    public enum LablePaperType {
        Size_100mm
    }

    public enum PAlign {
        START, END
    }

    public enum LableFontSize {
        Size_32
    }

    public enum PRotate {
        Rotate_0
    }
}
