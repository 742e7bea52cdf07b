/*
 * Shows a list of strings in a spinner exactly as ServicesAdapter does, with nothing added.
 */
package com.lanbetro.Adapters;

import java.util.List;

public class CountriesAdapter extends ServicesAdapter {
    public CountriesAdapter(List<String> items) {
        super(items);
    }
}
