/*
 * Declares an empty final class with no fields, methods or constructors.
 */
package com.talralio.strukpom;

public final class PrintActivity$$ExternalSyntheticApiModelOutline0 {}
