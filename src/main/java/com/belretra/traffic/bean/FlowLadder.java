/*
 * Pairs a flow name with an integer flow value, both fixed at construction and changeable later
 * through setters.
 */
package com.belretra.traffic.bean;

public class FlowLadder {

    private String flow_name;
    private int flow_value;

    /**
     * Stores both arguments as given; the value gets no range check.
     */
    public FlowLadder(String flow_name, int flow_value) {
        this.flow_name = flow_name;
        this.flow_value = flow_value;
    }

    public String getFlow_name() {
        return flow_name;
    }

    public int getFlow_value() {
        return flow_value;
    }

    public void setFlow_name(String flow_name) {
        this.flow_name = flow_name;
    }

    public void setFlow_value(int flow_value) {
        this.flow_value = flow_value;
    }
}
