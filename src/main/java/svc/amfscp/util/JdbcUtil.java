/*
 * Wraps plain JDBC. Each call takes a portal connection, binds its parameters by position, runs
 * the statement and closes every resource. Any SQLException becomes an unchecked SystemException.
 */
package svc.amfscp.util;

import com.liferay.portal.kernel.dao.jdbc.DataAccess;
import com.liferay.portal.kernel.exception.SystemException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the services' parameterised SQL on the portal database. The tables are in
 * META-INF/sql/tables.sql.
 */
public class JdbcUtil {

	/**
	 * Called once for each row, with the cursor already on that row. Moving the cursor inside the
	 * mapper would skip rows.
	 */
	public interface RowMapper<T> {
		T map(ResultSet rs) throws SQLException;
	}

	public static <T> List<T> query(String sql, RowMapper<T> mapper, Object... params) {
		// The try-with-resources closes the result set, the statement and the connection in
		// reverse order. A SQLException thrown by the mapper is wrapped the same way.
		try (Connection con = DataAccess.getConnection();
				PreparedStatement ps = prepare(con, sql, params);
				ResultSet rs = ps.executeQuery()) {
			List<T> list = new ArrayList<>();
			while (rs.next()) {
				list.add(mapper.map(rs));
			}
			return list;
		} catch (SQLException e) {
			throw new SystemException(e);
		}
	}

	// The first row, or null when nothing matches.
	public static <T> T first(String sql, RowMapper<T> mapper, Object... params) {
		// Maps every row before taking the first, so a mapper's side effects run for all rows.
		List<T> list = query(sql, mapper, params);
		return list.isEmpty() ? null : list.get(0);
	}

	public static int update(String sql, Object... params) {
		try (Connection con = DataAccess.getConnection(); PreparedStatement ps = prepare(con, sql, params)) {
			// Returns how many rows changed, which is 0 when nothing matches.
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new SystemException(e);
		}
	}

	private static PreparedStatement prepare(Connection con, String sql, Object... params) throws SQLException {
		PreparedStatement ps = con.prepareStatement(sql);
		// Placeholders are 1-based, so params[0] binds the first "?". The number of params must
		// match the number of placeholders.
		for (int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}
}
