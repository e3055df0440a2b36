/*
 * Keeps the best time of each level of the current set in setLevelTime and saves the whole array
 * as one record in the record store named "times" plus the set number. The static initializer
 * fills the array when the class is first used.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

public class LevelManager {

	public static int currentSet = 0;
	public static int setLevelQty[] = { 3 };
	// best time in ms of each level of the current set, 0 for none
	public static long setLevelTime[];

	static {
		ReadTimes();
	}

	/** Level files are /data/level<set>_<index> in the jar. */
	public static InputStream getLevel(int i) {
		return LevelManager.class.getResourceAsStream("/data/level" + currentSet + "_" + i);
	}

	/**
	 * A 0 entry means no time yet, so any finish beats it; an equal time is not a new best. The
	 * record is all times in order: 3 levels give 24 bytes.
	 */
	public static boolean setBestTime(long time, int level) {
		if (setLevelTime[level] != 0 && time >= setLevelTime[level])
			return false;
		setLevelTime[level] = time;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int n = 0; n < setLevelTime.length; n++)
				out.writeLong(setLevelTime[n]);
			byte data[] = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore("times" + currentSet, true);
			// The first record added to a store gets id 1, which is why later writes and ReadTimes
			// use record 1.
			if (rs.getNumRecords() == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e) {
		}
		return true;
	}

	/** Reads the best times of the current set from its record store. */
	static void ReadTimes() {
		// Starts at all zeros; entries the record does not supply stay 0.
		setLevelTime = new long[setLevelQty[currentSet]];
		try {
			RecordStore rs = RecordStore.openRecordStore("times" + currentSet, true);
			if (rs.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				for (int n = 0; n < setLevelTime.length; n++)
					setLevelTime[n] = in.readLong();
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}
}
