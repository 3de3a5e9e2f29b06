/*
 * Splits a 24 x 10 matrix into low-rank, sparse and error parts with RPCA and checks that one
 * injected spike lands in the sparse part alone. The pattern is rank one: each row is a daily sine
 * value, scaled by 1 + 0.05 * column.
 */
package com.norvatia.ml.algo.anomalydetection.rpca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.commons.math3.linear.RealMatrix;
import org.junit.jupiter.api.Test;

class RPCATest {

    @Test
    void spikeGoesToSparsePatternToLowRank() {
        int rows = 24, columns = 10;
        double[][] pattern = new double[rows][columns];
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                pattern[row][column] = Math.sin(2 * Math.PI * row / rows) * (1 + 0.05 * column);
            }
        }
        double[][] data = new double[rows][];
        for (int row = 0; row < rows; row++) {
            // Rows are cloned so that adding the spike leaves pattern intact as the reference.
            data[row] = pattern[row].clone();
        }
        data[5][3] += 8;

        // The last argument, 1.4 / √24, is about 0.286.
        RPCA rpca = new RPCA(data, 1, 1.4 / Math.sqrt(rows));
        RealMatrix l = rpca.getLowRankMatrix(), s = rpca.getSparseMatrix(), e = rpca.getErrorMatrix();

        // Of the +8 added at (5, 3), more than 7 must end up in S.
        assertTrue(s.getEntry(5, 3) > 7, "spike in S: " + s.getEntry(5, 3));
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                // L + S + E must rebuild every input entry to within 1e-9.
                double sum = l.getEntry(row, column) + s.getEntry(row, column) + e.getEntry(row, column);
                assertEquals(data[row][column], sum, 1e-9);
                if (row != 5 || column != 3) {
                    assertEquals(0, s.getEntry(row, column), 1e-9, "S at " + row + "," + column);
                }
                // L + E is the expected value the detector reports.
                assertEquals(pattern[row][column], l.getEntry(row, column) + e.getEntry(row, column), 0.3);
            }
        }
    }
}
