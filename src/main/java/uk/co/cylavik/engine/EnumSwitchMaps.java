package uk.co.cylavik.engine;
