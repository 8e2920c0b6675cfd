package Cydemex.Notify.Enums;

/**
 * 
 * Write modes of a composer destination: what a request must do with it.
 *
 */
public enum DestinationMode
{
	/**
	 * Nothing to write; the destination is unchanged.
	 */
	DM_NONE,
	
	/**
	 * The destination is to be added.
	 */
	DM_ADD,
	
	/**
	 * The destination of a scheduled message is to be updated.
	 */
	DM_UPDATE,
	
	/**
	 * The destination of a scheduled message is to be deleted.
	 */
	DM_DELETE
}
