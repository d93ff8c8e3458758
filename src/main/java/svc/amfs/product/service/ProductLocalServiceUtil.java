/*
 * Lists the products of a plan code in productid order. When no product matches, the result is an
 * empty list, not null.
 */
package svc.amfs.product.service;

import java.util.List;

import svc.amfs.product.model.Product;
import svc.amfscp.util.JdbcUtil;

public class ProductLocalServiceUtil {

	public static List<Product> getProductByPlanCode(String planCode) {
		return JdbcUtil.query("SELECT typecode, sourcecode FROM amfs_product WHERE plancode = ? ORDER BY productid",
			rs -> new Product(rs.getString(1), rs.getString(2)), planCode);
	}
}
