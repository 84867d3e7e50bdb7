/*
 * Gives subclasses a toString that serializes their fields to JSON with Gson.
 */
package com.cybero.colorflashlight.alert.Model;

import com.google.gson.Gson;

public class Base {


    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
