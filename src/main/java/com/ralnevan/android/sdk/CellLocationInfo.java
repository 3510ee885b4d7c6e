/*
 * Holds one CDMA cell's three ids, builds its identifying summary from them and writes them as XML
 * fields. The constructor marks the cell as the serving cell, so callers never set that flag
 * themselves.
 */
package com.ralnevan.android.sdk;

/**
 * A CDMA cell, identified by system id, network id and base station id. Only the
 * serving base station is recorded, so it is always current.
 */
class CellLocationInfo extends LocationInfo.Cell {
	
	/**
	 * Any of the three ids may be null. appendFields then leaves that element out, while
	 * getSummary writes the text null in its place.
	 */
	private final Integer cid;
	private final Integer sid;
	private final Integer nid;
	
	/**
	 * @param cid the base station id
	 * @param sid the system id
	 * @param nid the network id
	 */
	public CellLocationInfo(Integer cid, Integer sid, Integer nid) {
		super("cdma");
		this.cid = cid;
		this.sid = sid;
		this.nid = nid;
		setCurrent(true);
	}
	
	@Override
	public String getSummary() {
		return "CellLocationInfo[sid=" + sid + ",nid=" + nid + ",cid=" + cid + "]";
	}
	
	@Override
	void appendFields(StringBuilder sb) {
		LocationInfo.appendElement(sb, "sid", sid);
		LocationInfo.appendElement(sb, "nid", nid);
		LocationInfo.appendElement(sb, "cid", cid);
	}
}
