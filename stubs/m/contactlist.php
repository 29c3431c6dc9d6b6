<?php /* Stand-in for the app server's doctor contact list: CompareActivity mails the address on the first line. */ ?>
doctor@stub.example
