/*
 * Holds one filter choice for a settings list: display name, the Filter value it stands for, and
 * whether it is checked (false unless given).
 */
package com.valdelin.demo.ui;

import com.britedex.neurosdk.channels.Filter;

public class FilterInfo {
    public String name = "";
    public Filter filter = Filter.BandStop_45_55Hz_SF250;
    public boolean checked = false;

    public FilterInfo(String name, Filter filter){
        this.name = name;
        this.filter = filter;
    }

    public FilterInfo(String name, Filter filter, boolean checked){
        this.name = name;
        this.filter = filter;
        this.checked = checked;
    }
}
