// Stand-in for the Samsung licence library's listener (renamed "b_2").
package com.samsung.zirconia;

public interface b_2
{
	void licenseCheckedAsValid();

	void licenseCheckedAsInvalid();
}
