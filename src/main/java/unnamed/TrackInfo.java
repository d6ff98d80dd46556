/*
 * Parses one colon-separated record into public fields. The first segment is split on the
 * configured separator and needs at least six parts. The second segment, if there is one, becomes
 * label. Session-specific fields are filled only when the third part equals the given session id.
 */
package unnamed;

import android.text.TextUtils;

import com.ralbenex.player.NeutronMP;

import java.util.Iterator;
import java.util.regex.Pattern;

public class TrackInfo
{
	public String title;
	public String artwork;
	public String sessionId;

	public String label;

	public long position;
	public long duration;
	public long time;

	public int index;
	public int mode;

	public boolean found = false;

	public int baseOffset;

	public String separator = Constants.getSeparator();

	public String zeroValue = String.valueOf(0);
	public String oneValue = String.valueOf(1);

	public TrackInfo()
	{
		ViewportSize symbols = new ViewportSize();
		baseOffset = symbols.width - symbols.height;
	}

	public void parse(String file, String sid)
	{
		TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');

		splitter.setString(file);

		Iterator<String> it = splitter.iterator();

		if (it.hasNext())
		{
			String[] params = TextUtils.split(it.next(), Pattern.quote(separator));
			// With fewer than six parts, nothing is assigned. Any non-numeric part parsed below
			// throws NumberFormatException out of parse.
			if (params.length >= 6)
			{
				String item = null;

				if (it.hasNext())
					item = it.next();

				String strTotal = params[1];
				String strPosit = params[0];
				this.label = item!=null?item:"";
				this.title = params[3];

				this.position = Integer.parseInt(strTotal);

				// Example: parts 0 and 1 of 7 and 3 give position 3. Unless baseOffset is 3, mode
				// becomes 7, and with a matching session, duration becomes 7 and index 3.
				this.mode = this.position==baseOffset ? Integer.parseInt(oneValue) : Integer.parseInt(strPosit);

				this.sessionId = params[2];

				if (sid.equals(this.sessionId))
				{
					this.duration = this.position!=baseOffset ? Integer.parseInt(strPosit) : Integer.parseInt(oneValue);
					this.index = this.position==baseOffset ? Integer.parseInt(strTotal) : Integer.parseInt(params[1]);

					this.artwork = params[4];
					if (!TextUtils.isEmpty(this.artwork))
					{
						this.time = Long.parseLong(params[5]);
						if (NeutronMP.getInstance().hasId(Integer.parseInt(params[0])))
						{
							this.found = true;
						}
					}
				}
			}
		}
	}
}
