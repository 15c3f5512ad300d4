/*
 * Mutable holder of four doubles, t3, t4, o1 and o2, with copy, exact comparison and an all-zero
 * test.
 */
package com.valdelin.demo;

// class for store power of activity
// can perform basic operations
// set/get/equal/isNull
public class BrainMapData {
    public double t3 = 0;
    public double t4 = 0;
    public double o1 = 0;
    public double o2 = 0;

    public BrainMapData() {}

    public BrainMapData(double t3, double t4, double o1, double o2) {
        this.t3 = t3;
        this.t4 = t4;
        this.o1 = o1;
        this.o2 = o2;
    }

    public void setData(BrainMapData data) {
        t3 = data.t3;
        t4 = data.t4;
        o1 = data.o1;
        o2 = data.o2;
    }

    /**
     * This overloads rather than overrides Object.equals, and it compares with exact ==, so
     * 0.1+0.2 differs from 0.3.
     */
    public boolean equals(BrainMapData data) {
        return t3 == data.t3 && t4 == data.t4 && o1 == data.o1 && o2 == data.o2;
    }

    /**
     * A default-constructed instance reports true here.
     */
    public boolean isNull() {
        return t3 == 0 && t4 == 0 && o1 == 0 && o2 == 0;
    }

}
