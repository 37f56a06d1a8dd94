/*
 * Holds one order record as plain data, with amounts as boxed Doubles and the date, notes,
 * transaction id and status as Strings, each behind a getter and setter that validate nothing.
 * Every field carries Gson's @Expose, so a Gson built to honour only exposed fields still reads
 * and writes all of them. Unless a naming policy says otherwise, the exact capitalised field names
 * are the JSON keys.
 */
package com.normetix.ui.syvavex;

import com.google.gson.annotations.Expose;

class OrderItemPojo {


	@Expose
	private Double Charge;
	@Expose
	private String CreatedDate;
	@Expose
	private Double Credit;
	@Expose
	private String Notes;
	@Expose
	private Double Total;
	@Expose
	private String TransactionId;
	@Expose
	private String status;

	/**
	 * 
	 * @return The Charge
	 */
	public Double getCharge() {
		return Charge;
	}

	/**
	 * 
	 * @param Charge
	 *            The Charge
	 */
	public void setCharge(Double Charge) {
		this.Charge = Charge;
	}

	/**
	 * 
	 * @return The CreatedDate
	 */
	public String getCreatedDate() {
		return CreatedDate;
	}

	/**
	 * 
	 * @param CreatedDate
	 *            The CreatedDate
	 */
	public void setCreatedDate(String CreatedDate) {
		this.CreatedDate = CreatedDate;
	}

	/**
	 * 
	 * @return The Credit
	 */
	public Double getCredit() {
		return Credit;
	}

	/**
	 * 
	 * @param Credit
	 *            The Credit
	 */
	public void setCredit(Double Credit) {
		this.Credit = Credit;
	}

	/**
	 * 
	 * @return The Total
	 */
	public Double getTotal() {
		return Total;
	}

	/**
	 * 
	 * @param Total
	 *            The Total
	 */
	public void setTotal(Double Total) {
		this.Total = Total;
	}

	/**
	 * 
	 * @return The TransactionId
	 */
	public String getTransactionId() {
		return TransactionId;
	}

	/**
	 * 
	 * @param TransactionId
	 *            The TransactionId
	 */
	public void setTransactionId(String TransactionId) {
		this.TransactionId = TransactionId;
	}

	/**
	 * 
	 * @return The status
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * 
	 * @param status
	 *            The status
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * @return the notes
	 */
	public String getNotes() {
		return Notes;
	}

	/**
	 * @param Notes
	 *            the notes to set
	 */
	public void setNotes(String Notes) {
		this.Notes = Notes;
	}

}
