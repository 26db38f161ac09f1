/*
 * Checked exception wrapping the failure that kept a recorder from preparing.
 */
package jp.co.dalrizo.openrec.recorder;

public class RecordException extends Exception {

	public RecordException(Throwable cause) {
		super(cause);
	}

}
