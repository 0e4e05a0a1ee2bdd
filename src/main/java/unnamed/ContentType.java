/*
 * Gives each content type a fixed integer id, 16 for GENERAL.
 */
package unnamed;

public enum ContentType
{
	GENERAL(16);

	final int typeId;

	ContentType(int typeId)
	{
		this.typeId = typeId;
	}

	public int typeId()
	{
		return typeId;
	}

}
