/*
 * Serializable holder of one filter request: input file, output file and document type, with
 * package-private getters and a space-separated toString such as 'a.doc b.html .doc'.
 */
package com.briretia.common.filter;

import java.io.File;
import java.io.Serializable;

public class RemoteFilterMethod implements Serializable{
    private static final long serialVersionUID = 1L;

    protected File input;
    protected File output;
    protected String documentType;

    public RemoteFilterMethod(File input, File output, String documentType){
        this.input = input;
        this.output = output;
        this.documentType=documentType;
    }

    File getInput() { return input; }
    
    File getOutput() { return output; }
    
    String getdocumentType() { return documentType; }
    
    @Override
    public String toString(){
        return new String(input.toString()+" "+output.toString()+" "+documentType);
    }
}
