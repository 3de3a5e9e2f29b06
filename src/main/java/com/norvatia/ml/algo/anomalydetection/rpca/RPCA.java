/*
 * Splits a matrix into low-rank, sparse and residual parts entirely inside the constructor. It
 * alternates the two shrink steps until their combined change is small, then keeps the three
 * results, which the getters only return.
 */
package com.norvatia.ml.algo.anomalydetection.rpca;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

/**
 * Robust PCA splitting data into low-rank L, sparse S and error E, data = L + S + E. It minimises
 * lpenalty * ||L||_* + spenalty * ||S||_1 + ||E||_F^2 / 2 by alternating singular-value
 * soft-thresholding for L with elementwise soft-thresholding for S.
 */
public class RPCA {

    /**
     * Cap on the alternating passes; if the cap is reached, the last L and S are kept unconverged.
     */
    private static final int MAX_ITERATIONS = 1000;
    private static final double TOLERANCE = 1e-7;

    private RealMatrix lowRankMatrix;
    private RealMatrix sparseMatrix;
    private RealMatrix errorMatrix;

    public RPCA(double[][] data, double lpenalty, double spenalty) {
        RealMatrix input = MatrixUtils.createRealMatrix(data);
        // The stop test is relative to the input's size; an all-zero input has scale 0 and stops
        // after the first pass, whose change is 0.
        double scale = input.getFrobeniusNorm();
        lowRankMatrix = input.scalarMultiply(0);
        sparseMatrix = input.scalarMultiply(0);
        for (int iteration = 0; iteration < MAX_ITERATIONS; iteration++) {
            RealMatrix previousL = lowRankMatrix;
            RealMatrix previousS = sparseMatrix;
            // L is fitted to what the old S leaves, then S to what the new L leaves, so each step
            // uses the other part's latest estimate.
            lowRankMatrix = shrinkSingularValues(input.subtract(sparseMatrix), lpenalty);
            sparseMatrix = shrinkEntries(input.subtract(lowRankMatrix), spenalty);
            double change = lowRankMatrix.subtract(previousL).getFrobeniusNorm()
                    + sparseMatrix.subtract(previousS).getFrobeniusNorm();
            // Stops once the summed Frobenius change of L and S is at most 1e-7 times the input's
            // norm.
            if (change <= TOLERANCE * scale) {
                break;
            }
        }
        errorMatrix = input.subtract(lowRankMatrix).subtract(sparseMatrix);
    }

    private static RealMatrix shrinkSingularValues(RealMatrix matrix, double penalty) {
        SingularValueDecomposition svd = new SingularValueDecomposition(matrix);
        double[] singularValues = svd.getSingularValues();
        for (int index = 0; index < singularValues.length; index++) {
            singularValues[index] = Math.max(singularValues[index] - penalty, 0);
        }
        return svd.getU().multiply(MatrixUtils.createRealDiagonalMatrix(singularValues))
                .multiply(svd.getVT());
    }

    private static RealMatrix shrinkEntries(RealMatrix matrix, double penalty) {
        RealMatrix shrunk = matrix.copy();
        for (int row = 0; row < shrunk.getRowDimension(); row++) {
            for (int column = 0; column < shrunk.getColumnDimension(); column++) {
                double value = shrunk.getEntry(row, column);
                // With penalty 2, 5 becomes 3, -5 becomes -3 and 1.5 becomes 0.
                shrunk.setEntry(row, column, Math.signum(value) * Math.max(Math.abs(value) - penalty, 0));
            }
        }
        return shrunk;
    }

    public RealMatrix getLowRankMatrix() {
        return lowRankMatrix;
    }

    public RealMatrix getSparseMatrix() {
        return sparseMatrix;
    }

    public RealMatrix getErrorMatrix() {
        return errorMatrix;
    }
}
