package svc.amfs.product.model;

/**
 * A product of the plan codes, a row of amfs_product.
 */
public class Product {
	private String typeCode;
	private String sourceCode;

	public Product(String typeCode, String sourceCode) {
		this.typeCode = typeCode;
		this.sourceCode = sourceCode;
	}

	public String getTypeCode() {
		return typeCode;
	}

	public String getSourceCode() {
		return sourceCode;
	}
}
