/*
 * Lets the user choose between two salary calculators: the monthly button opens
 * SalaryCalculatorActivity and the hourly button opens SalaryCalculatorHourlyActivity. Both copy
 * all of this screen's incoming extras, including the "ev_name" shown in the header, onto the
 * outgoing intent before adding the hourly-mode flag.
 */
package com.privevex.qruitend;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Pick which calculator to open — a monthly figure or an hourly one.
 *
 * This screen's extras are forwarded to the chosen calculator.
 */
public class SalaryModeSelectorActivity extends AppCompatActivity {

    public static final String EXTRA_START_HOURLY = "start_hourly_mode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_salary_mode_selector);

        ScreenHeader.bind(this, "Salary calculator",
                getIntent().getStringExtra("ev_name"));

        findViewById(R.id.monthlySalaryBtn)
                .setOnClickListener(v -> openCalculator(false));
        findViewById(R.id.hourlyRateBtn)
                .setOnClickListener(v -> openCalculatorHourly(true));
    }

    /**
     * Always writes EXTRA_START_HOURLY after the copy, so it replaces any value under that key
     * from the incoming extras; the monthly button passes false.
     */
    private void openCalculator(boolean isHourly) {
        Intent intent = new Intent(this, SalaryCalculatorActivity.class);
        Bundle extras = getIntent().getExtras();
        if (extras != null) intent.putExtras(extras);
        intent.putExtra(EXTRA_START_HOURLY, isHourly);
        startActivity(intent);
    }

    /**
     * The flag is added only when isHourly is true; the button always passes true, so it ends up
     * true after the copy.
     */
    private void openCalculatorHourly(boolean isHourly) {
        Intent intent = new Intent(this, SalaryCalculatorHourlyActivity.class);
        Bundle extras = getIntent().getExtras();
        if (extras != null) intent.putExtras(extras);
        if (isHourly) intent.putExtra(EXTRA_START_HOURLY, true);
        startActivity(intent);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
