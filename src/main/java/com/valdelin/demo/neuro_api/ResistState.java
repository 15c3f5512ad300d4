/*
 * Holds a public name paired with a Long length, both set by the constructor.
 */
package com.valdelin.demo.neuro_api;

public class ResistState {
    public String name = "";
    public Long length = 0L;

    public ResistState(String name, Long length){
        this.name = name;
        this.length = length;
    }
}
