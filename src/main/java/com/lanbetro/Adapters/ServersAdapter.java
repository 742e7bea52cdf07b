/*
 * Shows a list of strings in a spinner exactly as ServicesAdapter does, with nothing added.
 */
package com.lanbetro.Adapters;

import java.util.List;

public class ServersAdapter extends ServicesAdapter {
    public ServersAdapter(List<String> items) {
        super(items);
    }
}
