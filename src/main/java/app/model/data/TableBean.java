/*
 * Holds a table as a list of attribute names plus rows, each row a list of string cells; both
 * getters lazily create empty lists.
 */
package app.model.data;

import java.util.ArrayList;
import java.util.List;

public class TableBean {

	List<String> attributeNameList;
	
	List<List<String>> rowList;

	public TableBean() {
	}

	public TableBean(List<String> attributeNameList, List<List<String>> rowList) {
		this.attributeNameList = attributeNameList;
		this.rowList = rowList;
	}

	public List<String> getAttributeNameList() {
		// The created list is stored in the field, so later adds through the getter are kept.
		if (attributeNameList == null) {
			attributeNameList = new ArrayList<String>();
		}
		return attributeNameList;
	}

	public void setAttributeNameList(List<String> attributeNameList) {
		this.attributeNameList = attributeNameList;
	}

	public List<List<String>> getRowList() {
		if (rowList == null) {
			rowList = new ArrayList<List<String>>();
		}
		return rowList;
	}

	public void setRowList(List<List<String>> rowList) {
		this.rowList = rowList;
	}


	
	
}
