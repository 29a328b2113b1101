package com.example.scandemo;

/**
 * One row of the device list: a scanner node, the name shown for it and its status (0 not
 * detected, 1 inserted, 2 connected).
 */
public class ScanDevice {
    private int node;
    private int status = 0;

    public ScanDevice(int node) {
        this.node = node;
    }

    public int GetNode() {
        return node;
    }

    public String getName() {
        return "Scanner " + node;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
