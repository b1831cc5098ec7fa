/*
 * One-method unit of work, run through execute with no arguments and no result.
 */
package com.opera.max.util;

public interface Task {
    void execute();
}
