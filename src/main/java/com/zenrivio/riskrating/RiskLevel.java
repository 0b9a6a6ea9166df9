package com.zenrivio.riskrating;

/**
 * Risk levels in rising order; RiskRatingManager keeps the highest ordinal, starting from Safe,
 * and banners show a drawable level equal to the ordinal.
 */
public enum RiskLevel {
    Info, Upsell, Safe, Low, Reminding, Medium, Risk, High
}
