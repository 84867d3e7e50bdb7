/*
 * Checks that Base.toString renders a subclass's fields as JSON in the order they are declared,
 * for example name "flash" and count 3.
 */
package com.cybero.colorflashlight.alert.Model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BaseTest {
    static class Sample extends Base {
        String name = "flash";
        int count = 3;
    }

    @Test
    public void toStringIsTheJsonOfTheSubclassFields() {
        assertEquals("{\"name\":\"flash\",\"count\":3}", new Sample().toString());
    }
}
