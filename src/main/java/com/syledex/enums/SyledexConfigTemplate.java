/*
 * Pairs each configuration template constant with a fixed string key, which getValue returns
 * unchanged.
 */
package com.syledex.enums;

public enum SyledexConfigTemplate {
    ALL("all"),
    PDF_OPTIMIZED("pdf_optimized"),
    QR("qr"),
    RETAIL_1D("retail_1d"),
    INDUSTRIAL_1D("industrial_1d"),
    ALL_2D("all_2d");

    /**
     * Set once per constant in the constructor and never changed afterwards.
     */
    private final String value;

    SyledexConfigTemplate(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
