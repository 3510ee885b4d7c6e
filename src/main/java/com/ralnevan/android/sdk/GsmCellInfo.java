/*
 * Holds one GSM/UMTS cell's four ids, which are filled through setters after construction, and
 * turns them into its identifying summary and its XML fields.
 */
package com.ralnevan.android.sdk;

/**
 * A GSM/UMTS cell. Identified by MCC, MNC, LAC and cell id; the current flag is
 * not part of its identity.
 */
class GsmCellInfo extends LocationInfo.Cell {
	
	/**
	 * The ids stay 0 until set, so a cell whose setters were never called still has the summary
	 * mcc=0,mnc=0,lac=0,cid=0.
	 */
	private int mcc;
	private int mnc;
	private int lac;
	private int cellId;
	
	public GsmCellInfo() {
		super("gsm");
	}
	
	public void setMcc(int mcc) {
		this.mcc = mcc;
	}
	
	public void setMnc(int mnc) {
		this.mnc = mnc;
	}
	
	public void setLac(int lac) {
		this.lac = lac;
	}
	
	public void setCellId(int cellId) {
		this.cellId = cellId;
	}
	
	@Override
	public String getSummary() {
		return "GsmCellInfo[mcc=" + mcc + ",mnc=" + mnc + ",lac=" + lac + ",cid=" + cellId + "]";
	}
	
	@Override
	void appendFields(StringBuilder sb) {
		LocationInfo.appendElement(sb, "mcc", mcc);
		LocationInfo.appendElement(sb, "mnc", mnc);
		LocationInfo.appendElement(sb, "lac", lac);
		LocationInfo.appendElement(sb, "cid", cellId);
	}
}
