/*
 * Declares one callback, create, through which an implementer receives a SwipeMenu to work on.
 */
package com.talleren.SwipeListView;

public interface SwipeMenuCreator {

    void create(SwipeMenu menu);

}
