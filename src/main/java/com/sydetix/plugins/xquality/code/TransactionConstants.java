package com.sydetix.plugins.xquality.code;

/**
 * What marks Java code as transactional: the annotations (by qualified name) and the names of the
 * methods that open, end or hook into a transaction (matched ignoring case).
 */
public final class TransactionConstants {
    public static final String[] TRANSACTION_ANNOTATIONS = {
            "org.springframework.transaction.annotation.Transactional",
            "javax.transaction.Transactional",
            "jakarta.transaction.Transactional"
    };

    public static final String[] TRANSACTION_CALLS = {
            "execute", "executeWithoutResult", "getTransaction", "commit", "rollback", "setRollbackOnly",
            "registerSynchronization", "publishEvent"
    };
}
