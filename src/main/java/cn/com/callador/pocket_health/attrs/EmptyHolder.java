/*
 * Declares a final class with no fields, methods or behavior of its own.
 */
package cn.com.callador.pocket_health.attrs;

public final class EmptyHolder {
}
