/*
 * Stand-in for OFBiz's TransactionUtil (host framework): a real JDBC transaction on the
 * calling thread's connection, which every delegator call on that thread then uses.
 */
package org.ofbiz.entity.transaction;

import java.sql.Connection;
import java.sql.SQLException;

import org.ofbiz.entity.GenericDelegator;

public class TransactionUtil {

	private static final ThreadLocal<Connection> current = new ThreadLocal<Connection>();
	private static final ThreadLocal<Boolean> rollbackOnly = new ThreadLocal<Boolean>();

	/** The connection of the transaction running on this thread, or null. */
	public static Connection getConnection() {
		return current.get();
	}

	/** Begins a transaction unless one runs already; true when this call began it. */
	public static boolean begin() throws GenericTransactionException {
		if (current.get() != null) {
			return false;
		}
		try {
			Connection con = GenericDelegator.getConnectionPool().borrow();
			con.setAutoCommit(false);
			current.set(con);
			rollbackOnly.remove();
			return true;
		} catch (SQLException e) {
			throw new GenericTransactionException("Could not begin transaction", e);
		}
	}

	public static void commit() throws GenericTransactionException {
		Connection con = current.get();
		if (con == null) {
			return;
		}
		try {
			if (Boolean.TRUE.equals(rollbackOnly.get())) {
				con.rollback();
				throw new GenericTransactionException("Transaction was marked rollback-only and has been rolled back", null);
			}
			con.commit();
		} catch (SQLException e) {
			throw new GenericTransactionException("Could not commit transaction", e);
		} finally {
			end(con);
		}
	}

	public static void commit(boolean beganTransaction) throws GenericTransactionException {
		if (beganTransaction) {
			commit();
		}
	}

	public static void rollback() throws GenericTransactionException {
		Connection con = current.get();
		if (con == null) {
			return;
		}
		try {
			con.rollback();
		} catch (SQLException e) {
			throw new GenericTransactionException("Could not roll back transaction", e);
		} finally {
			end(con);
		}
	}

	public static void rollback(boolean beganTransaction, String causeMessage, Throwable causeThrowable) throws GenericTransactionException {
		if (beganTransaction) {
			rollback();
		} else if (current.get() != null) {
			rollbackOnly.set(Boolean.TRUE);
		}
	}

	private static void end(Connection con) {
		current.remove();
		rollbackOnly.remove();
		try {
			con.setAutoCommit(true);
		} catch (SQLException e) {
			// a broken connection is dropped by the pool
		}
		GenericDelegator.getConnectionPool().release(con);
	}
}
