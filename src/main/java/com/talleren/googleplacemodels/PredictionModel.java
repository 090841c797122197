package com.talleren.googleplacemodels;

/**
 * One place suggestion of the place autocomplete reply.
 */
public class PredictionModel {
}
