// Stand-in for com.gu:option (not served), with the members the folder chooser library calls.
package com.gu.option;

public interface UnitFunction<T> {
    void apply(T value);
}
