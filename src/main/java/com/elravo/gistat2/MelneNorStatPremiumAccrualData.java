package com.elravo.gistat2;

import java.io.Serializable;

/**
 * One accrual: the amount and the Unix time from MelneNorStat when it was recorded.
 */
public final class MelneNorStatPremiumAccrualData implements Serializable
{
	private static final long	serialVersionUID	= 1L;
	protected long				Timestamp;
	protected float				Amount;

	protected MelneNorStatPremiumAccrualData(long timestamp, float amount)
	{
		this.Timestamp = timestamp;
		this.Amount = amount;
	}
}
