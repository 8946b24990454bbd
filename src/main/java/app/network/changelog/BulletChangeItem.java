package app.network.changelog;

/**
 * A class representing individual changes listed under a version heading
 * 
 */
public class BulletChangeItem extends ChangeItem {
	
	/**
	 * Bullet items are never headers and carry no date, so the adapter draws them with the bullet
	 * layout.
	 */
	public BulletChangeItem() {
				
		setBullet(true);
		setHeader(false);
		setChangeDate(null);
		
	}



	@Override
	public String toString() {
		// Only the header flag, version and date are listed; text and bullet flag are left out.
		StringBuilder sb = new StringBuilder();
		sb.append("header=").append(this.header).append(",")
		.append("versionName=").append(this.versionName).append(",")
		.append("changeDate=").append(this.changeDate);
		return sb.toString();
	}
}
