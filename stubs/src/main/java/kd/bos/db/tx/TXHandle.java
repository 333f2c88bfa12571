/* Host stand-in: a transaction handle. The handle that opens a transaction runs it on one H2
 * connection, opened at its first statement; closing that handle commits, or rolls back when any
 * handle of the transaction was marked for rollback. A handle joined to it only leaves it.
 * Tasks given to whenDone run when the opening handle closes; those given to whenRolledBack run
 * before them, the last given first, when the transaction rolls back. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import kd.bos.db.DB;

public class TXHandle implements AutoCloseable {
    private static final ThreadLocal<Deque<TXHandle>> open = ThreadLocal.withInitial(ArrayDeque::new);
    private final TXHandle owner;
    private Connection connection;
    private boolean rollback;
    private final List<Runnable> whenDone = new ArrayList<>();
    private final List<Runnable> whenRolledBack = new ArrayList<>();

    TXHandle(boolean join) {
        TXHandle current = current();
        owner = join && current != null ? current.owner : this;
        open.get().push(this);
    }

    /** The innermost open handle of this thread, or null. */
    public static TXHandle current() {
        return open.get().peek();
    }

    /** The connection of this handle's transaction. */
    public Connection getConnection() throws SQLException {
        if (owner != this) {
            return owner.getConnection();
        }
        if (connection == null) {
            connection = DB.connect();
            connection.setAutoCommit(false);
        }
        return connection;
    }

    public void markRollback() {
        owner.rollback = true;
    }

    /** Runs the task when the transaction ends (its opening handle closes). */
    public void whenDone(Runnable task) {
        owner.whenDone.add(task);
    }

    /** Runs the task when the transaction rolls back; tasks given later run first. */
    public void whenRolledBack(Runnable task) {
        owner.whenRolledBack.add(0, task);
    }

    @Override
    public void close() {
        open.get().remove(this);
        if (rollback) {
            whenRolledBack.forEach(Runnable::run);
        }
        whenRolledBack.clear();
        whenDone.forEach(Runnable::run);
        whenDone.clear();
        if (connection == null) {
            return;
        }
        try (Connection c = connection) {
            connection = null;
            if (rollback) {
                c.rollback();
            } else {
                c.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
