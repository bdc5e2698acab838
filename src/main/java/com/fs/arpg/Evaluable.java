package com.fs.arpg;

/**
 * A script term read from data that evaluates to a number; 1 and 0 stand for true and false.
 */
public interface Evaluable {

    void load(DataReader reader);

    int evaluate();
}
