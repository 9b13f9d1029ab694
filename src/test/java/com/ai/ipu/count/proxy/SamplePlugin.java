/*
 * A minimal plugin for the proxy tests. Each method prints its own name so call order shows in the
 * captured output, and fail always throws.
 */
package com.ai.ipu.count.proxy;

/**
 * Stands for an app's plugin class that count-config.xml names.
 */
public class SamplePlugin {

    private final String name;

    public SamplePlugin(String name) {
        this.name = name;
    }

    public String open(String page) {
        System.out.println("SamplePlugin.open()");
        return name + ":" + page;
    }

    public void fail() {
        System.out.println("SamplePlugin.fail()");
        throw new IllegalStateException("plugin failed");
    }

    public String close() {
        System.out.println("SamplePlugin.close()");
        return name;
    }
}
