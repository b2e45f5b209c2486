package fr.obderia.sinimo.api.apidata
