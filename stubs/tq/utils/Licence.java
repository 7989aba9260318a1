package tq.utils;

import java.util.ArrayList;

/**
 * STAND-IN for the maker's licence decoder, which can't be had.
 * It knows no licence format: Decode refuses every licence string, so no
 * product is ever licenced and every user runs in demo mode.
 */
public class Licence
{
	/** Always null: the licence is refused */
	public ArrayList Decode(String fp_stLicence)
	{
		return null;
	}

	/** The product code as text */
	public String ProductCodeToShortString(int fp_nProductCode)
	{
		return String.valueOf(fp_nProductCode);
	}

	/** The product code as text */
	public String ProductCodeToLongString(int fp_nProductCode)
	{
		return String.valueOf(fp_nProductCode);
	}
}
