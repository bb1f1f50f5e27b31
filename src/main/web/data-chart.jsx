// The web Chart page: Java calls the global functions below with Gson JSON arguments.
import React from "react";
import { createRoot } from "react-dom/client";
import {
    Area, AreaChart, Bar, BarChart, Brush, CartesianGrid, Cell, Legend, Line, LineChart,
    Pie, PieChart, ResponsiveContainer, Tooltip, XAxis, YAxis,
} from "recharts";

const COLORS = ["#4e79a7", "#f28e2b", "#e15759", "#76b7b2", "#59a14f", "#edc948", "#b07aa1", "#ff9da7", "#9c755f", "#bab0ac"];
const MAX_PIVOT_VALUES = 50;

let state = { dataset: { columns: [], rows: [] }, settings: null, translations: {} };
let root = null;

function position(dataset, index) {
    return dataset.columns.findIndex(column => column.index === index);
}

function numeric(value) {
    const number = typeof value === "number" ? value
        : typeof value === "string" && value.trim() !== "" ? Number(value) : NaN;
    return Number.isFinite(number) ? number : null;
}

const AGGREGATES = {
    SUM: values => values.reduce((sum, value) => sum + value, 0),
    AVG: values => values.reduce((sum, value) => sum + value, 0) / values.length,
    MIN: values => Math.min(...values),
    MAX: values => Math.max(...values),
    FIRST: values => values[0],
    LAST: values => values[values.length - 1],
    COUNT: values => values.length,
};

// Categories in first-seen order, one series per measure (or per measure and pivot value),
// each aggregated per category over its finite numeric values.
export function buildChartData(dataset, settings) {
    const axes = settings?.axisSettings?.axisData;
    const xPosition = axes ? position(dataset, axes.xColumn.index) : -1;
    const rows = dataset.rows.slice(0, Math.max(0, settings?.rowCount ?? dataset.rows.length));
    if (!axes || xPosition < 0 || !axes.yColumns?.length || rows.length === 0) {
        return null;
    }
    const pivotPosition = settings.pivotColumn ? position(dataset, Number(settings.pivotColumn)) : -1;
    const pivotValues = [];
    if (pivotPosition >= 0) {
        for (const row of rows) {
            const value = row[pivotPosition]?.display ?? "";
            if (!pivotValues.includes(value) && pivotValues.length < MAX_PIVOT_VALUES) {
                pivotValues.push(value);
            }
        }
    }
    const series = [];
    axes.yColumns.forEach((measure, m) => {
        const column = dataset.columns.find(c => c.index === measure.index);
        const name = measure.label || column?.label || column?.name || "";
        const measurePosition = position(dataset, measure.index);
        if (pivotPosition < 0) {
            series.push({ key: "s" + m, name, measurePosition, stackId: measure.stackId || undefined, aggregate: measure.aggregateFn });
        } else {
            pivotValues.forEach((pivotValue, p) => series.push({
                key: "s" + m + "_" + p, name: axes.yColumns.length === 1 ? pivotValue : name + ": " + pivotValue,
                measurePosition, pivotValue, aggregate: measure.aggregateFn,
            }));
        }
    });
    const categories = new Map();
    for (const row of rows) {
        const category = row[xPosition]?.display ?? "";
        if (!categories.has(category)) {
            categories.set(category, series.map(() => []));
        }
        const values = categories.get(category);
        series.forEach((s, i) => {
            if (s.pivotValue !== undefined && (row[pivotPosition]?.display ?? "") !== s.pivotValue) {
                return;
            }
            const value = numeric(row[s.measurePosition]?.value);
            if (value !== null) {
                values[i].push(value);
            }
        });
    }
    const data = [];
    for (const [category, values] of categories) {
        const point = { category };
        series.forEach((s, i) => {
            if (values[i].length > 0) {
                point[s.key] = (AGGREGATES[s.aggregate] ?? AGGREGATES.SUM)(values[i]);
            }
        });
        data.push(point);
    }
    return { data, series };
}

function DataChart({ dataset, settings, translations }) {
    const chart = buildChartData(dataset, settings);
    if (!chart) {
        return <div className="no-data">{translations?.plugin_data_charts_no_data ?? "No data"}</div>;
    }
    const { data, series } = chart;
    const type = settings.chartType;
    const label = settings.showValues ? { position: type === "bar" ? "right" : "top", className: "chart-value" } : false;
    const brush = settings.showBrush !== false && data.length > 1
        ? <Brush dataKey="category" height={20} stroke="var(--chart-accent)" /> : null;
    if (type === "pie") {
        const first = series[0];
        const slices = data.map(point => ({ name: point.category, value: point[first.key] ?? 0 }));
        return (
            <ResponsiveContainer width="100%" height="100%">
                <PieChart>
                    <Pie data={slices} dataKey="value" nameKey="name" isAnimationActive={false} label={settings.showValues}>
                        {slices.map((slice, i) => <Cell key={i} fill={COLORS[i % COLORS.length]} />)}
                    </Pie>
                    <Tooltip />
                    <Legend />
                </PieChart>
            </ResponsiveContainer>
        );
    }
    const horizontal = type === "bar";
    const axes = [
        <CartesianGrid key="grid" strokeDasharray="3 3" />,
        horizontal
            ? <XAxis key="x" type="number" />
            : <XAxis key="x" dataKey="category" type="category" />,
        horizontal
            ? <YAxis key="y" dataKey="category" type="category" width={120} />
            : <YAxis key="y" type="number" />,
        <Tooltip key="tooltip" />,
        <Legend key="legend" />,
    ];
    const color = i => COLORS[i % COLORS.length];
    let content;
    if (type === "line") {
        content = (
            <LineChart data={data}>
                {axes}
                {series.map((s, i) => <Line key={s.key} dataKey={s.key} name={s.name} stroke={color(i)} isAnimationActive={false} label={label} />)}
                {brush}
            </LineChart>
        );
    } else if (type === "area") {
        content = (
            <AreaChart data={data}>
                {axes}
                {series.map((s, i) => <Area key={s.key} dataKey={s.key} name={s.name} stackId={s.stackId} stroke={color(i)} fill={color(i)} isAnimationActive={false} label={label} />)}
                {brush}
            </AreaChart>
        );
    } else {
        content = (
            <BarChart data={data} layout={horizontal ? "vertical" : "horizontal"}>
                {axes}
                {series.map((s, i) => <Bar key={s.key} dataKey={s.key} name={s.name} stackId={s.stackId} fill={color(i)} isAnimationActive={false} label={label} />)}
                {brush}
            </BarChart>
        );
    }
    return <ResponsiveContainer width="100%" height="100%">{content}</ResponsiveContainer>;
}

function render() {
    root.render(<DataChart {...state} />);
}

window.createDataChart = (dataset, settings, translations) => {
    state = { dataset: dataset ?? { columns: [], rows: [] }, settings, translations: translations ?? {} };
    root = root ?? createRoot(document.getElementById("chart"));
    render();
};

window.setChartDataset = dataset => {
    state = { ...state, dataset };
    render();
};

window.setChartSettings = settings => {
    state = { ...state, settings };
    render();
};

window.getChartSettings = () => state.settings;

function chartSvg(transparent) {
    const svg = document.querySelector("#chart .recharts-wrapper > svg") ?? document.querySelector("#chart svg");
    const copy = svg.cloneNode(true);
    const { width, height } = svg.getBoundingClientRect();
    copy.setAttribute("xmlns", "http://www.w3.org/2000/svg");
    copy.setAttribute("width", width);
    copy.setAttribute("height", height);
    if (!transparent) {
        const background = document.createElementNS("http://www.w3.org/2000/svg", "rect");
        background.setAttribute("width", "100%");
        background.setAttribute("height", "100%");
        background.setAttribute("fill", getComputedStyle(document.body).backgroundColor);
        copy.insertBefore(background, copy.firstChild);
    }
    return { text: new XMLSerializer().serializeToString(copy), width, height };
}

window.exportChart = ({ fileName, format, transparent }) => {
    const { text, width, height } = chartSvg(transparent);
    const svgUrl = "data:image/svg+xml;base64," + btoa(unescape(encodeURIComponent(text)));
    const done = dataUrl => window.onChartExportReady?.({ fileName, format, dataUrl });
    if (format === "SVG") {
        done(svgUrl);
        return;
    }
    const image = new Image();
    image.onload = () => {
        const canvas = document.createElement("canvas");
        canvas.width = width;
        canvas.height = height;
        canvas.getContext("2d").drawImage(image, 0, 0);
        done(canvas.toDataURL("image/png"));
    };
    image.src = svgUrl;
};
