/*
 * Declares tick and reset, which each implementer must define.
 */
package com.fs.arpg;

public interface Tickable {

    void tick();

    void reset();
}
