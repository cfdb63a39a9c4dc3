/*
 * Declares an interface with no members, so it carries no behaviour.
 */
package com.obvarix.hongshanwater;

public interface Sapi {
}
