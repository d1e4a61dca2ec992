/*
 * Checked exception that carries only a text message, so callers must either catch it or declare
 * it.
 */
package com.lorlador.android.exceptions;

/**
 * Thrown when a table cannot be copied to or from a file while the database is
 * being upgraded.
 */
public class DatabaseMigrationException extends Exception {
    private static final long serialVersionUID = 5279063508718352640L;

    public DatabaseMigrationException(String message) {
        super(message);
    }
}
