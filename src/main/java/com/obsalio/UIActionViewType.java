/*
 * Enumerates UI view kinds, each bound to a fixed integer code that equals its declaration
 * position, 0 through 9.
 */
package com.obsalio;

public enum UIActionViewType {
    Button(0),
    Checkbox(1),
    Spinner(2),
    Switch(3),
    EditText(4),
    RadioButton(5),
    View(6),
    Slider(7),
    ListView(8),
    Text(9);

    private final int code;

    UIActionViewType(int code) {
        this.code = code;
    }

    protected int getCode() {
        return code;
    }
}
