package com.elreza.ducksound;

// STUB: to be written (issue 5).
public class HostInfo {
    public String name;
    public String address;
    public String details;
}
