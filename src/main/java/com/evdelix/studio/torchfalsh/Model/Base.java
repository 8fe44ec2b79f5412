/*
 * Turns any subclass instance into its Gson JSON form whenever it is converted to a string.
 */
package com.evdelix.studio.torchfalsh.Model;

import com.google.gson.Gson;

public class Base {
    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
