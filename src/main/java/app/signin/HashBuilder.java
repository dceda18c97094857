/*
 * Accumulates a hash from 1, each append multiplying by 31 and adding the value's hash, with null
 * or false adding 0.
 */
package app.signin;

public class HashBuilder {
	private int hash = 1;

	public HashBuilder append(Object value) {
		this.hash = 31 * this.hash + (value == null ? 0 : value.hashCode());
		return this;
	}

	public int toHashCode() {
		return this.hash;
	}

	public final HashBuilder appendBoolean(boolean value) {
		this.hash = 31 * this.hash + (value ? 1 : 0);
		return this;
	}
}
