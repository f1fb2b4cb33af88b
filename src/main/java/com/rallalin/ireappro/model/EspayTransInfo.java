package com.rallalin.ireappro.model;

import com.google.gson.annotations.Expose;

/**
 * Reply of the QRIS (ESPAY) endpoints: the transaction code, the QR payload with its transaction
 * id and error code ("0000" when issued), and the payment status ("IP" in progress, "S"/"SP" paid).
 */
public class EspayTransInfo {
	@Expose private String code;
	@Expose private String qrcode;
	@Expose private String trxId;
	@Expose private String errorCode;
	@Expose private String status;

	public String getCode() {
		return code;
	}

	public String getQrcode() {
		return qrcode;
	}

	public String getTrxId() {
		return trxId;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getStatus() {
		return status;
	}
}
