/*
 * Stand-in for the commercial Publishor document converter's TransformerParameters, which no
 * package registry serves. It holds the export settings the filters set; the stand-in's
 * Publishor converts through Apache Tika and does not use them.
 */
package com.davisor.transformer;

public class TransformerParameters {

    private int exportMode;
    private byte symbolExportMode;
    private String externalFileDirectory;

    public void setExportMode(int exportMode) {
        this.exportMode = exportMode;
    }

    public void setSymbolExportMode(byte symbolExportMode) {
        this.symbolExportMode = symbolExportMode;
    }

    public void setExternalFileDirectory(String externalFileDirectory) {
        this.externalFileDirectory = externalFileDirectory;
    }
}
