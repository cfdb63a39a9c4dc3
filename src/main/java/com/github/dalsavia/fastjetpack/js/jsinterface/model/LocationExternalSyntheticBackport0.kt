/*
 * Declares an empty class with no members, state or behavior.
 */
package com.github.dalsavia.fastjetpack.js.jsinterface.model

class LocationExternalSyntheticBackport0 {
}
